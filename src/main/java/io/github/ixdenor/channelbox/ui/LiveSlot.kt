package io.github.ixdenor.channelbox.ui

/** Un emplacement *réservé* de la rangée d'outils. */
enum class LiveSlot { FAVORITE, RECORD, PAUSE, LIVE, CAPTIONS, MULTIVIEW, PIP, OPTIONS }
