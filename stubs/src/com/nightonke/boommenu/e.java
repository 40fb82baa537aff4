// Stand-in for BoomMenu's OnBoomListener (com.nightonke.boommenu.OnBoomListener).
package com.nightonke.boommenu;

public interface e {
    // background clicked
    void a();

    // will hide
    void b();

    // did hide
    void c();

    // piece clicked
    void a(int index, com.nightonke.boommenu.b.a_2 boomButton);

    // will show
    void d();

    // did show
    void e();
}
