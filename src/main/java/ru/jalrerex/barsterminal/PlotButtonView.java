/*
 * Empty class with no members or behavior.
 */
package ru.jalrerex.barsterminal;

public class PlotButtonView {
}
