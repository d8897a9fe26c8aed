/*
 * Large widget size; all of its behaviour comes from BaseWidget.
 */
package com.personal.tiempo.widget;

public class LargeWidget extends BaseWidget {}
