package app.melvenor.companion

private val NL: String = System.lineSeparator()
