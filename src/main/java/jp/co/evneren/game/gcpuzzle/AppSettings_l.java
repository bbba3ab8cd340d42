/*
 * Subclass that adds nothing, so it behaves exactly like AppSettings.
 */
package jp.co.evneren.game.gcpuzzle;

public class AppSettings_l
extends AppSettings 
{
}
