package com.sylaria;

import android.app.Application;

/**
 * The application.
 */
public class App extends Application {

    public static final String APPLICATION_ID = "com.sylaria";
}
