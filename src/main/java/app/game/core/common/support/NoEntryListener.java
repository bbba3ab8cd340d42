package app.game.core.common.support;

import jp.co.evneren.game.gcpuzzle.GCPuzzle;

/**
 * The "no entry" dialog's OK: the game ends, as with the exit dialog's OK.
 */
public class NoEntryListener
extends ExitConfirmListener
{
  public NoEntryListener(GCPuzzle app) {
    // onClick is inherited unchanged, so any button ends the game.
    super(app);
  }

}
