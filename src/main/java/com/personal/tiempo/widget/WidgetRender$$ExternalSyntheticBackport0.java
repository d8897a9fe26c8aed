/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.personal.tiempo.widget;

public final class WidgetRender$$ExternalSyntheticBackport0 {
}
