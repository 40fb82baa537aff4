// Stand-in for the support library's Fragment (android.support.v4.app.Fragment): the real-named face of g.
package android.support.v4.app;

public class Fragment extends g {
}
