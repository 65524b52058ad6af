package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class (DCloud's SDK, which no registry serves).
 * The runtime creates a registered module and calls its {@code @UniJSMethod} methods by name;
 * the plugin uses nothing else of this class.
 */
public abstract class UniModule {
}
