package com.elmetia.app.remote

/** فهرس المحتوى البعيد بعد التحقّق: الرقم التسلسلي، وقت الإصدار، والحزم المقبولة. */
data class RemoteIndex(
    val seq: Long,
    val issued: Long,
    val packs: List<PackRef>,
)
