/*
 * Holds private, read-only lookups from stored ids to display text, all fixed when the file loads.
 * Reading a map with an id it lacks gives null rather than a label.
 */
package com.jalvirio.driver.ui

// Constant label tables used to display trip stages, statuses, document kinds, parties,
// payment stages and cost kinds.
// Stepper: (stage id, label, border-crossing stage)
private val TRIP_STAGES: List<Triple<String, String, Boolean>> = buildList {
    // Insertion order is the order the stepper shows, from heading to pickup through to unloading.
    add(Triple("en_route_pickup", "در مسیر بارگیری", false))
    add(Triple("loaded", "بارگیری شد", false))
    // Only this stage has the border-crossing flag set to true.
    add(Triple("border_crossed", "عبور از مرز", true))
    add(Triple("arrived_destination", "رسید به مقصد", false))
    add(Triple("unloaded", "تخلیه شد", false))
}


/** Offer status labels. */
private val STATUS_LABELS = mapOf(
    "offered" to "منتظر پاسخ راننده",
    "accepted" to "منتظر تأیید شرکت",
    "company_approved" to "تخصیص قطعی",
    "closed" to "بسته‌شده",
    "cancelled" to "لغوشده",
    "driver_rejected" to "رد راننده",
    "driver_withdrawn" to "انصراف راننده",
)

/**
 * Keyed by document kind.
 */
private val DOC_LABELS = mapOf(
    "waybill" to "بارنامه",
    "cmr" to "مدرک CMR / گمرکی",
    "pod" to "رسید تخلیه (POD)",
    "payment_receipt" to "رسید واریز کرایه",
)

/**
 * Keyed by party role.
 */
private val PARTY_LABELS = mapOf(
    "company" to "شرکت حمل‌ونقل",
    "sender" to "فرستنده",
    "receiver" to "گیرنده",
    "driver" to "راننده",
)

/**
 * Keyed by payment stage.
 */
private val PAYMENT_STAGE_LABELS = mapOf(
    "before_loading" to "پیش از بارگیری",
    "after_loading" to "پس از بارگیری",
    "after_unloading" to "پس از تخلیه",
    "days_after_unloading" to "روز پس از تخلیه",
)

/**
 * Keyed by cost kind, with "other" as its own label.
 */
private val COST_KIND_LABELS = mapOf(
    "loading" to "بارگیری",
    "unloading" to "تخلیه",
    "toll" to "عوارض",
    "customs" to "گمرک",
    "detention" to "توقف",
    "other" to "سایر",
)
