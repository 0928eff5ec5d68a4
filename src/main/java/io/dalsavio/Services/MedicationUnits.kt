/*
 * Maps a stored unit code to its display names. getMedicationUnit scans allUnits for an exact,
 * case-sensitive match on value, so "Pill" does not match "pill". An unknown code yields a fresh
 * unit with "?" in every field, never null.
 */
package io.dalsavio.Services

object MedicationUnits {
    class MedicationUnit(var value: String, var name: String, var pluralName: String) {}

    var allUnits = arrayOf(
        MedicationUnit("pill", "Pill", "Pills"),
        MedicationUnit("drop", "Drop", "Drops"),
        MedicationUnit("capsule", "Capsule", "Capsules"),
        MedicationUnit("tablet", "Tablet", "Tablets"),
        MedicationUnit("ml", "ml", "ml"),
        MedicationUnit("g", "g", "g"),
        MedicationUnit("cm", "cm", "cm"),
        MedicationUnit("tube", "Tube", "Tubes"),
        MedicationUnit("unit", "Unit", "Units")
    )

    @JvmStatic
    fun getMedicationUnit(type: String): MedicationUnit {
        for (unit in allUnits) {
            if (type == unit.value) {
                return unit
            }
        }

        return MedicationUnit("?", "?", "?")
    }
}
