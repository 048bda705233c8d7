package types

/** Which of the two status viewers. */
enum class ViewerType { IMAGE, VIDEO }
