package com.obravan.app;

/**
 * The concrete game activity named in the manifest; GameActivity does all the work.
 */
public class MainActivity extends GameActivity {
}
