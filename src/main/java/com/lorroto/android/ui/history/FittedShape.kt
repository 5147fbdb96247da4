package com.lorroto.android.ui.history

import com.lorroto.core.BodyContour
import com.lorroto.core.MeasurementSite
import com.lorroto.core.Vec2

/**
 * Immutable fitted body shape: current contours, optional earlier contours, anchor points per
 * measurement site and an optional mesh.
 */
public class FittedShape(
  public val key: String,
  public val now: List<BodyContour>,
  public val then: List<BodyContour>?,
  public val anchors: Map<MeasurementSite, Vec2>,
  public val mesh: BodyMesh?,
)
