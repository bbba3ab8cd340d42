/*
 * Variant of RankView used on xlarge screens, with no changes.
 */
package jp.co.evneren.game.gcpuzzle;

public class RankView_l extends RankView {
}
