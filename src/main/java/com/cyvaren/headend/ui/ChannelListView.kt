package com.cyvaren.headend.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.cyvaren.headend.Channel

/**
 * Lista de canales: crea todas las filas y va bajando los logos en tandas
 * chicas, primero los de las filas visibles.
 */
internal class ChannelListView(
    context: Context,
) : ScrollView(context) {

    private val col = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private var canales: List<Channel> = emptyList()
    private var onPick: (Int) -> Unit = {}
    private var onClose: () -> Unit = {}

    // Filas ya creadas (las primeras `creadas` de `canales`) y la bomba de logos:
    // `sinLogo` guarda, por índice de fila, las que todavía esperan su logo. Se
    // bajan en tandas de hasta cuatro: primero las visibles, después las de más
    // abajo y por último las de más arriba.
    private val sinLogo = LinkedHashMap<Int, ImageView>()
    private var creadas = 0
    private var bombaAndando = false
    private var faltanEnTanda = 0

    init {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        addView(col)
    }

    fun bind(
        channels: List<Channel>,
        emitiendo: () -> Boolean,
        onPick: (Int) -> Unit,
        onClose: () -> Unit,
    ) {
        this.canales = channels
        this.emitiendo = emitiendo
        this.onPick = onPick
        this.onClose = onClose
        crearFilas()
        // Despues de que las filas tengan su altura, arranca la bomba de logos.
        post { arrancarBomba() }
    }

    /**
     * Crea las filas que aun no existen.
     */
    private fun crearFilas() {
        // Si el logo ya está en la caché de memoria se pinta enseguida; si no,
        // la fila queda en `sinLogo` para que la baje la bomba.
        val cache = Coil.imageLoader(context).memoryCache
        // Resumes at `creadas`, so a later bind only adds rows past those already built; existing
        // rows are never rebuilt.
        while (creadas < canales.size) {
            val ch = canales[creadas]
            val row = makeRow(context, ch, creadas, onPick, onClose)
            col.addView(row)
            logoViewDe(row)?.let {
                val url = ch.logoUrl
                // memoryCache may be null; then every logo waits for the pump.
                val enCache = url != null && cache?.get(MemoryCache.Key(url)) != null
                if (url != null && enCache) {
                    Coil.imageLoader(it.context).enqueue(ImageRequest.Builder(it.context).data(url).target(it).build())
                } else {
                    // Rows with a null logoUrl also wait here; the pump releases them without
                    // making a request.
                    sinLogo[creadas] = it
                }
            }
            creadas++
        }
    }

    private var emitiendo: () -> Boolean = { true }

    private fun arrancarBomba() {
        // Both bind and reveal call this; the flag keeps a single pump loop. It clears only once
        // sinLogo is empty.
        if (bombaAndando) return
        bombaAndando = true
        bombear()
    }

    private fun bombear() {
        if (sinLogo.isEmpty()) {
            bombaAndando = false
            return
        }
        // Mientras `emitiendo` dé false no pedimos logos; se vuelve a mirar
        // cada segundo.
        if (!emitiendo()) {
            // Polling here leaves faltanEnTanda untouched.
            postDelayed({ bombear() }, 1000)
            return
        }
        val tanda = proximaTanda(4)
        if (tanda.isEmpty()) {
            // Ninguna fila pendiente existe todavía: volver a mirar en un
            // cuarto de segundo.
            postDelayed({ bombear() }, 250)
            return
        }
        faltanEnTanda = tanda.size + 1 // +1 para que ninguna descarga termine antes de encolarlas todas
        tanda.forEach { (idx, iv) ->
            sinLogo.remove(idx)
            // The row already left sinLogo, so it is never requested twice.
            val url = canales[idx].logoUrl
            if (url != null) {
                val request = ImageRequest.Builder(iv.context)
                    .data(url)
                    .target(iv)
                    .listener(object : ImageRequest.Listener {
                        override fun onError(request: ImageRequest, result: ErrorResult) = onDone()
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) = onDone()
                        override fun onCancel(request: ImageRequest) = onDone()
                    })
                    .build()
                Coil.imageLoader(iv.context).enqueue(request)
            } else onDone() // fila sin logo: no estorba a la bomba
        }
        onDone() // liberar la llave extra
    }

    private fun onDone() {
        // Example: a batch of 3 starts at 4; three completions plus the final release reach 0, and
        // only then is the next batch scheduled.
        faltanEnTanda--
        if (faltanEnTanda > 0) return
        // Pausa breve antes de la tanda siguiente.
        postDelayed({ bombear() }, 250)
    }

    /**
     * Las próximas [n] filas a bajar, en prioridad: primero las que están a la
     * vista (scroll actual + vista), después las de más abajo y finalmente las
     * de más arriba.
     */
    private fun proximaTanda(n: Int): List<Pair<Int, ImageView>> {
        if (sinLogo.isEmpty()) return emptyList()
        // Sin altura todavía: una ventana enorme, todas las filas de abajo
        // cuentan como visibles.
        val top = scrollY
        // Half of Int.MAX_VALUE, so adding scrollY cannot overflow.
        val bottom = top + if (height > 0) height else Int.MAX_VALUE / 2
        val visibles = mutableListOf<Pair<Int, ImageView>>()
        val abajo = mutableListOf<Pair<Int, ImageView>>()
        val arriba = mutableListOf<Pair<Int, ImageView>>()
        for ((idx, iv) in sinLogo) {
            // Rows not yet added to col are skipped and stay pending; if none exist, the pump
            // retries.
            val row = col.getChildAt(idx) ?: continue
            when {
                // Inclusive overlap test: a row touching either edge counts as visible.
                row.bottom >= top && row.top <= bottom -> visibles += idx to iv
                row.top > bottom -> abajo += idx to iv
                else -> arriba += idx to iv
            }
            // sinLogo iterates in index order, so rows after the break are not classified in this
            // pass.
            if (visibles.size >= n) break // dentro de la vista ya están las más cercanas
        }
        return (visibles + abajo + arriba).take(n)
    }

    /**
     * Enfoca la fila [currentIndex], la lleva cerca del borde de arriba
     * (120 dp de margen) y arranca la bomba de logos.
     */
    fun reveal(currentIndex: Int) {
        // Does nothing, not even start the pump, if the row does not exist yet.
        val row = col.getChildAt(currentIndex) ?: return
        post {
            row.requestFocus()
            val pad = dp(context, 120)
            // Clamped so the first rows scroll to 0 instead of a negative offset.
            scrollTo(0, (row.top - pad).coerceAtLeast(0))
            arrancarBomba()
        }
    }
}
