package com.talsatix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.ui.strings.OcStr

/**
 * Messages éphémères affichés par [OcToastHost]. Ils s’effacent d’eux-mêmes après [SHOW_MS].
 */
class OcToasts {
    /**
     * Only show and clear change it; null makes the host emit no node.
     */
    var current: OcStr? by mutableStateOf(null)
        private set

    // Rang du dernier message. Chaque affichage le passe à un rang encore inutilisé, même pour un
    // message identique au précédent : c’est ce qui permet à un nouveau message de repartir d’un
    // chrono complet, au lieu d’être effacé par la minuterie de l’ancien.
    private var serial by mutableStateOf(0)

    /**
     * Rang du message affiché ([current]) : l’identifiant de la minuterie qui l’efface
     * ([OcToastHost]). Un nouveau message le change, ce qui ré-arme la minuterie et repousse
     * l’effacement, donc une fenêtre de [SHOW_MS] après le **dernier** message, pas le premier.
     */
    val token: Int get() = serial

    fun show(key: OcStr) {
        current = key
        // Bumped on every call, so showing the same key twice still yields a new token and a fresh
        // full SHOW_MS.
        serial++
    }

    /**
     * Efface le message daté de [at], et lui seul : si un autre a pris la suite entre-temps, son rang
     * ne correspond plus et rien n’est fait, l’effacement n’emporte jamais ce qui lui succède.
     */
    internal fun clear(at: Int) {
        if (serial == at) current = null
    }

    companion object {
        /** Temps d’affichage d’un message, en millisecondes. */
        const val SHOW_MS = 2000L
    }
}
