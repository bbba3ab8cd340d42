/*
 * Stand-in for the outside SDK's answer object that a_2.a() returns: its check always passes.
 */
package c.b.b.a.g.e;

public class d_2 {

  public boolean a() {
    return true;
  }
}
