/*
 * A task of type d bound to an owning f; its a_ calls f.a, then passes the inherited d_3 to
 * f.access$2600.
 */
package com.igexin.push.core.e;

import com.igexin.push.a.d;

public final class f$28 extends d
{
    final f this$0;

    public f$28(f owner)
    {
        super();
        this$0 = owner;
    }

    @Override
    public final void a_()
        throws Exception
    {
        f.a();
        f.access$2600(d_3);
    }
}
