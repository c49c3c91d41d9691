/*
 * Drives the products screen as a logged-in user against a stub shared by the class, and compares
 * what the screen shows with the stub rows and the products cache. Tests cover the seeded list, a
 * cache shown until reload, adding a product, the detail view with its full-screen image, a
 * placeholder, and a failed save. The cache is emptied before each test, so a test that wants
 * cached items puts them in afterwards.
 */
package com.example.trancredit

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // tall enough for every row of the list
class ProductosTest {
    // With a StandardTestDispatcher the screens' coroutines resume on the main thread (the
    // default unconfined one resumes them on the IO thread that answered, off the main thread).
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * waitForIdle lets the screen settle after the tap before the caller looks for any text.
     */
    private fun abrirProductos() {
        compose.ingresar("ana@correo.example", "ana123")
        compose.esperarTexto("Productos")
        compose.onNodeWithText("Productos").performClick()
        compose.waitForIdle()
    }

    @Before
    fun limpiarCache() = ProductosCache.clear()

    @Test
    fun seededProductsAreListed() {
        abrirProductos()
        stub.rows("productos").forEach { compose.esperarTexto(it.getString("nombre")) }
        // The cache must hold the stub's products in the same order as the stub rows, compared by
        // code.
        assertEquals(stub.rows("productos").map { it.getString("codigo") }, ProductosCache.get()!!.map { it.codigo })
    }

    @Test
    fun cachedProductsShowUntilReload() {
        ProductosCache.put(listOf(Producto("Solo en caché", "", "1", "1", "")))
        abrirProductos()
        compose.esperarTexto("Solo en caché")
        // The notice marks the list as coming from the cache. Reloading replaces both the cached
        // item and the notice with the stub's data.
        assertTrue(compose.hayTexto("Productos desde caché"))
        compose.onNodeWithContentDescription("Recargar").performClick()
        compose.esperarTexto(stub.rows("productos").first().getString("nombre"))
        assertTrue(!compose.hayTexto("Solo en caché") && !compose.hayTexto("Productos desde caché"))
    }

    @Test
    fun addedProductIsSentAndListedAfterReload() {
        abrirProductos()
        compose.esperarTexto(stub.rows("productos").first().getString("nombre"))
        compose.onNodeWithContentDescription("Agregar producto").performClick()
        // Fields are found by their labels. The image URLs are typed with a space after the comma.
        // The stub row must store them joined by a bare comma, and the cache must hold them as a
        // two-item list, so the input ends up split and trimmed.
        listOf("Nombre" to "Amoladora", "Precio" to "4500", "Stock" to "3", "Código" to "TAL-9",
            "Otras imágenes (URLs separadas por comas)" to "http://127.0.0.1:9/a.jpg, http://127.0.0.1:9/b.jpg")
            .forEach { (campo, valor) -> compose.onNodeWithText(campo).performTextInput(valor) }
        compose.onNodeWithText("Guardar").performClick()
        compose.esperarTexto("Amoladora")
        val fila = stub.rows("productos").single { it.getString("codigo") == "TAL-9" }
        assertEquals("http://127.0.0.1:9/a.jpg,http://127.0.0.1:9/b.jpg", fila.getString("imagenes"))
        assertEquals(listOf("http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg"), ProductosCache.get()!!.single { it.codigo == "TAL-9" }.imagenes)
    }

    @Test
    fun detailShowsProductAndOpensImageFullScreen() {
        // first throws unless at least one seeded product has an image that isValidImageUrl
        // accepts.
        val seeded = stub.rows("productos").first { isValidImageUrl(it.getString("imagen")) }
        abrirProductos()
        compose.esperarTexto(seeded.getString("nombre"))
        compose.onNodeWithText(seeded.getString("nombre")).performClick()
        compose.esperarTexto("Detalle del producto")
        compose.esperarTexto("Código: ${seeded.getString("codigo")}")
        compose.onNodeWithContentDescription("Imagen 1 de ${seeded.getString("nombre")}").performClick()
        // Robolectric records started activities instead of running them, so the intent can be
        // read here. It must target PantallaCompletaActivity and carry the product's image URL as
        // imagen_url.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(PantallaCompletaActivity::class.java.name, intent.component?.className)
        assertEquals(seeded.getString("imagen"), intent.getStringExtra("imagen_url"))
    }

    @Test
    fun productWithoutValidImageShowsPlaceholder() {
        // Neither a bare file name nor an ftp URL is expected to pass as a valid image, so the
        // detail view falls back to its placeholder text.
        ProductosCache.put(listOf(Producto("Sin foto", "", "1", "1", "", imagen = "foto.jpg", imagenes = listOf("ftp://x/y.png"))))
        abrirProductos()
        compose.esperarTexto("Sin foto")
        compose.onNodeWithText("Sin foto").performClick()
        compose.esperarTexto("Sin imagen disponible")
    }

    @Test
    fun failedSendShowsItsError() {
        abrirProductos()
        compose.esperarTexto(stub.rows("productos").first().getString("nombre"))
        compose.onNodeWithContentDescription("Agregar producto").performClick()
        compose.onNodeWithText("Nombre").performTextInput("Amoladora")
        val base = System.getProperty("trancredit.scriptBase")
        // The property is switched only after the screen has loaded, so only the save goes to the
        // address where nothing answers. The finally block restores the old value for the
        // remaining tests.
        System.setProperty("trancredit.scriptBase", "http://127.0.0.1:1") // nothing answers there
        try {
            compose.onNodeWithText("Guardar").performClick()
            compose.esperarTexto("Error al agregar producto: Error de conexión")
        } finally {
            System.setProperty("trancredit.scriptBase", base)
        }
    }

    companion object {
        lateinit var stub: stubs.AppsScriptStub

        @JvmStatic
        @BeforeClass
        fun startStub() {
            stub = TestStub.start()
        }
    }
}
