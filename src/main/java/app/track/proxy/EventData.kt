package app.track.proxy

data class EventData(
    val name: String,
    val category: String,
    val label: String,
    val timestamp: Long,
    val duration: Long,
    val count: Long
)
