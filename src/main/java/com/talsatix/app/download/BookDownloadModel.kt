package com.talsatix.app.download

import com.talsatix.shared.download.BookSummary

/** One book as a grid card: its summary, text, label, download action and click handler. **/
internal class BookDownloadModel(val summary: BookSummary, val text: String, val label: String, val action: DownloadAction, val onClick: () -> Unit)
