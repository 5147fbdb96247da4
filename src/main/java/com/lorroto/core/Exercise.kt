package com.lorroto.core

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single exercise definition.
 */
@Serializable
data class Exercise(
  val id: String,
  val name: String,
  @Required val aliases: List<String> = emptyList(),
  val primaryMuscles: List<Muscle>,
  @Required val secondaryMuscles: List<Muscle> = emptyList(),
  val equipment: Equipment?,
  @Required val category: Category = Category.STRENGTH,
  val level: Level? = null,
  val mechanic: Mechanic? = null,
  /**
   * How sets of this movement are entered/displayed. Falls back to the
   * name-based default when not given.
   */
  @Required val loadKind: LoadKind = defaultLoadKind(equipment, category, name),
  /** Measured per-side (one leg/arm at a time). */
  @Required val isUnilateral: Boolean = false,
  @Required val instructions: List<String> = emptyList(),
  /** Relative URL paths inside the dataset (e.g. "Bench_Press/0.jpg"). */
  @Required val images: List<String> = emptyList(),
  /** True for exercises the user defined in the Create Exercise flow. */
  @Required val isCustom: Boolean = false,
  /**
   * Percentage-accurate per-muscle breakdown (see [MuscleDetail]). `null` when the
   * exercise has no granular data — consumers fall back to the coarse
   * [primaryMuscles]/[secondaryMuscles] lists.
   */
  val muscleDetails: List<MuscleDetail>? = null,
) {
  /**
   * Percentage-of-total activation per broad muscle.
   * `null` unless *every* entry carries a `share` (else fall back to the 1.0/0.25
   * model). Relax-role entries are excluded; shares of the same broad muscle are summed.
   */
  val percentageMuscleWeights: Map<Muscle, Double>?
    get() {
      val d = muscleDetails
      // Shares are all-or-nothing: a single detail without a share drops the whole map, so mixed
      // data falls back to the coarse lists.
      if (d.isNullOrEmpty() || d.any { it.share == null }) return null
      val out = LinkedHashMap<Muscle, Double>()
      for (detail in d) {
        if (detail.role == MuscleDetail.Role.RELAX) continue
        // Never null here after the check above; the elvis only narrows the type.
        val s = detail.share ?: continue
        if (s <= 0) continue
        // Shares are percents summed per broad muscle, e.g. two CHEST details at 30 and 20 give
        // 0.5.
        out[detail.broad] = (out[detail.broad] ?: 0.0) + (s / 100.0)
      }
      // This can be an empty map rather than null when every entry is relax-role or non-positive,
      // and then muscleWeights returns it empty instead of falling back.
      return out
    }

  /**
   * Per-muscle activation weights: from [muscleDetails] when present (broad % shares),
   * else primary = 1.0 / secondary = at least 0.25.
   */
  val muscleWeights: Map<Muscle, Double>
    get() {
      // Percentage shares take precedence (non-null only when every entry has one).
      val pct = percentageMuscleWeights
      if (pct != null) return pct
      val out = LinkedHashMap<Muscle, Double>()
      // maxOf keeps duplicates in the list at 0.25 rather than adding them up.
      for (m in secondaryMuscles) out[m] = maxOf(out[m] ?: 0.0, 0.25)
      // Must run after the secondary loop so a muscle listed in both ends at 1.0.
      for (m in primaryMuscles) out[m] = 1.0   // primary wins on conflict
      return out
    }

  /** True when every muscle detail is a relax-role entry. */
  val isRelaxation: Boolean
    get() {
      val d = muscleDetails
      // An empty or absent list is not a relaxation.
      return !d.isNullOrEmpty() && d.all { it.role == MuscleDetail.Role.RELAX }
    }

  /** The cardio machine detected from the name; `null` for non-cardio exercises. */
  val cardioMachine: CardioMachine?
    get() = if (loadKind == LoadKind.CARDIO) CardioMachine.detect(name) else null

  @Serializable
  enum class Category(val rawValue: String) {
    @SerialName("strength") STRENGTH("strength"),
    @SerialName("stretching") STRETCHING("stretching"),
    @SerialName("plyometrics") PLYOMETRICS("plyometrics"),
    @SerialName("strongman") STRONGMAN("strongman"),
    @SerialName("powerlifting") POWERLIFTING("powerlifting"),
    @SerialName("cardio") CARDIO("cardio"),
    @SerialName("olympic weightlifting") OLYMPIC_WEIGHTLIFTING("olympic weightlifting"),
  }

  @Serializable
  enum class Level(val rawValue: String) {
    @SerialName("beginner") BEGINNER("beginner"),
    @SerialName("intermediate") INTERMEDIATE("intermediate"),
    @SerialName("expert") EXPERT("expert"),
  }

  @Serializable
  enum class Mechanic(val rawValue: String) {
    @SerialName("compound") COMPOUND("compound"),
    @SerialName("isolation") ISOLATION("isolation"),
  }

  companion object {
    /**
     * Best-guess load kind from equipment/category/name. Holds and planks are timed;
     * machines whose name matches a plate-loaded keyword are plate loaded.
     */
    fun defaultLoadKind(equipment: Equipment?, category: Category, name: String): LoadKind {
      val n = name.lowercase()
      // Category is checked before the name, so a cardio exercise named "plank" stays CARDIO.
      if (category == Category.CARDIO) return LoadKind.CARDIO
      if (category == Category.STRETCHING) return LoadKind.TIMED
      // The leading space keeps words like "threshold" from counting as holds.
      if (n.contains("plank") || n.endsWith(" hold") || n.contains("dead hang") || n.contains("wall sit")) return LoadKind.TIMED
      return when (equipment) {
        Equipment.BARBELL, Equipment.EZ_BAR -> LoadKind.BARBELL
        Equipment.DUMBBELL, Equipment.KETTLEBELLS -> LoadKind.DUMBBELL
        Equipment.CABLE -> LoadKind.STACK
        Equipment.MACHINE -> {
          val plateLoaded = listOf("leg press", "hack squat", "t-bar", "smith", "sled", "lever")
          if (plateLoaded.any { n.contains(it) }) LoadKind.PLATE_LOADED else LoadKind.STACK
        }
        // Missing equipment is treated as bodyweight.
        Equipment.BODY_ONLY, null -> LoadKind.BODYWEIGHT
        else -> LoadKind.STACK
      }
    }
  }
}
