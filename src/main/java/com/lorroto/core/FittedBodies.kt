package com.lorroto.core

/** The before/after pair the body screen renders: the same shared proportions, their own shape. */
class FittedBodies(val now: Body, val then: Body?) {

    /** One fitted body: its posed vertices plus where to hang each ring. */
    class Body(
        val vertices: FloatArray,
        val anchors: Map<MeasurementSite, Vec2>,
        val female: Boolean,
    )

    companion object {
        /**
         * Fit the model to the supplied measurements.
         *
         * @param model the decoded body model
         * @param now the newest reading's rings
         * @param then an older reading to fit as the comparison, or null
         * @param proportions the shared pose to render both figures at
         */
        fun fit(
            model: BodyModel,
            now: Map<MeasurementSite, Double>,
            then: Map<MeasurementSite, Double>?,
            proportions: BodyProportions,
        ): FittedBodies {
            // One build serves both figures, fitted to the average of both readings where a
            // site was measured in both, otherwise to whichever reading has it.
            val shared = then
                ?.let { older ->
                    now.keys.union(older.keys).associateWith {
                        // Every key comes from the union of both maps, so at least one of these is
                        // non-null and the `!!` below cannot throw.
                        val newer = now[it]
                        val earlier = older[it]
                        // Both readings are averaged, e.g. waist 80 now and 84 then gives 82; a
                        // site in only one reading takes that reading's value.
                        if (newer != null && earlier != null) (newer + earlier) / 2 else newer ?: earlier!!
                    }
                }
                ?: now
            val build = model.fitBuild(shared, !proportions.female)
            // Both figures share one build, so they differ only by the local scales fitted to each
            // reading's rings.
            val newer = make(model, build, proportions, now)
            val earlier = then?.let { make(model, build, proportions, it) }
            return FittedBodies(newer, earlier)
        }

        private fun make(
            model: BodyModel,
            build: BodyModel.Build,
            proportions: BodyProportions,
            rings: Map<MeasurementSite, Double>,
        ): Body {
            val scales = model.fitLocal(rings, build)
            val shaped = model.shape(build, scales, clothed = true)
            val vertices = model.posed(shaped, proportions)
            // Anchors come from the posed vertices, so rings sit on the figure as it is drawn.
            return Body(vertices, model.anchors(vertices, proportions.female), proportions.female)
        }
    }
}
