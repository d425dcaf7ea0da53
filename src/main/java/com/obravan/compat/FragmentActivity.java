package com.obravan.compat;

/**
 * Empty subclass so this package has its own name for the androidx FragmentActivity.
 */
public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
