package com.lorroto.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BodyShapeTest {
    @Test
    fun measuredWaistWidensASymmetricFullHeightOutline() {
        val proportions = BodyProportions(height = 180.0)
        val slim = BodyShape(mapOf(MeasurementSite.WAIST to 80.0), proportions)
        val broad = BodyShape(mapOf(MeasurementSite.WAIST to 100.0), proportions)
        // A 100 cm waist as an ellipse of width-to-depth ratio 1.25 is about 17.6 cm half-wide.
        assertEquals(17.58, broad.anchor(MeasurementSite.WAIST).x, 0.01)
        assertTrue(broad.anchor(MeasurementSite.WAIST).x > slim.anchor(MeasurementSite.WAIST).x)

        val outline = broad.outline() // trunk and legs, two arms, head
        assertEquals(4, outline.size)
        val bounds = outline.map { it.bounds }.reduce { a, b -> a.union(b) }
        assertEquals(0.0, bounds.minY, 1e-9)
        assertTrue(bounds.maxY in 180.0..185.0)
        assertEquals(-bounds.minX, bounds.maxX, 1e-9)
    }
}
