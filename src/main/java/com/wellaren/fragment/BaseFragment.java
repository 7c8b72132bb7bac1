/*
 * Declares no members, so it behaves as the platform Fragment does.
 */
package com.wellaren.fragment;

import android.app.Fragment;

public class BaseFragment extends Fragment {
}
