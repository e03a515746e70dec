package com.norvavik.dalratix;

/**
 * The app's main screen; BaseActivity does all its work.
 */
public class MainActivity extends BaseActivity {
}
