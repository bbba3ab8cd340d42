/*
 * Subclass that adds nothing, so it behaves exactly like GCPuzzle.
 */
package jp.co.evneren.game.gcpuzzle;

public class GCPuzzle_l
extends GCPuzzle
{
}
