/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.components;

/**
 * The description text of a chart. The stand-in draws no description text; only its enabled
 * state is kept.
 */
public class Description extends ComponentBase {
}
