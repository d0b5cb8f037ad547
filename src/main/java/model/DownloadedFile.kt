package model

/** A file the web client exports: its content (Base64 for PDFs), name and MIME type. */
data class DownloadedFile(val content: String, val fileName: String, val mimeType: String)
