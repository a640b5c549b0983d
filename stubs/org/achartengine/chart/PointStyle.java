/*
 * Stand-in for the chart library's point styles, which no registry serves.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
