/*
 * Base fragment whose getFragmentKind throws unless a subclass overrides it.
 */
package com.pelnono.fragnment;

import android.app.Fragment;

public class FragmentParent extends Fragment
{
    public int getFragmentKind()
    {
        throw new RuntimeException();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
