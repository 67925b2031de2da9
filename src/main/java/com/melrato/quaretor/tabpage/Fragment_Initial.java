/*
 * Replaces the fragment in main_frame with f and shows the frame; QuaretorMain_1 hides it again
 * when its back stack empties.
 */
package com.melrato.quaretor.tabpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.melrato.ble.quaretor.R;

/**
 * Opens a page: the fragment takes the host's page frame, over the home page.
 */
public class Fragment_Initial {

    public static void Initial_FragParam(FragmentActivity fa, Fragment f, Bundle args, boolean addToBackStack, String tag) {
        f.setArguments(args);
        FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_frame, f, tag);
        // With false, which the account page passes, there is no back-stack entry and Back cannot
        // pop the page.
        if (addToBackStack)
            ft.addToBackStack(tag);
        ft.commit();
        fa.findViewById(R.id.main_frame).setVisibility(View.VISIBLE);
    }
}
