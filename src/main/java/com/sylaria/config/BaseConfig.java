/*
 * Global flag for developer mode, set to true.
 */
package com.sylaria.config;

public class BaseConfig {
    public static final boolean DEVELOPER_MODE = true;
}
