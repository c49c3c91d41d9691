/*
 * Starts the app and shows its navigation graph. Resource lookups get a fixed font scale, and
 * cache and config setup runs when the activity is constructed. In onCreate, uncaught exceptions
 * are logged before going to the earlier handler, and holidays and loans are preloaded on an IO
 * coroutine. The Compose UI is set right after that coroutine is launched, so screens can appear
 * before the preload finishes.
 */
package com.example.trancredit

import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Each resource lookup through this activity sets fontScale back to 1, so the system text-size
     * setting does not scale the app's text.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        res.configuration.fontScale = 1f
        return res
    }

    /**
     * Runs at construction, before onCreate; both init calls come first because the cleanup and
     * the getBoolean read use those same objects. If "metricsEnabled" is absent, the default true
     * means metrics are cleared.
     */
    init {
        // Inicializar sistemas de cache y configuración
        PersistentCache.init(this)
        SyncConfig.init(this)
        
        // Limpiar caché expirado
        PersistentCache.cleanupExpired()
        
        // Limpiar métricas antiguas si es necesario
        if (SyncConfig.getBoolean("metricsEnabled", true)) {
            SyncMetrics.clearMetrics()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Configurar manejo de excepciones no capturadas: se registra y se pasa al manejador previo
        val manejadorPrevio = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before replacing it; if it was null, the exception is
        // only logged and printed.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("MainActivity", "Excepción no capturada en thread ${thread.name}: ${throwable.message}")
            throwable.printStackTrace()
            manejadorPrevio?.uncaughtException(thread, throwable)
        }
        
        // lifecycleScope cancels this preload when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Log.d("MainActivity", "Precargando feriados al iniciar la aplicación...")
                // If this throws, control jumps to the outer catch and the loan preload below is
                // skipped.
                FeriadosManager.actualizarFeriadosSiEsNecesario()
                Log.d("MainActivity", "Feriados precargados exitosamente")
                
                // Precargar préstamos desde Google Sheets
                Log.d("MainActivity", "Precargando préstamos al iniciar la aplicación...")
                // Loans are fetched only when PrestamosCache returns null; the inner catch keeps a
                // loan failure from reaching the outer handler's message.
                if (PrestamosCache.get() == null) {
                    try {
                        cargarPrestamosDesdeGoogleSheets()
                        Log.d("MainActivity", "Préstamos precargados exitosamente")
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error precargando préstamos: ${e.message}")
                    }
                } else {
                    Log.d("MainActivity", "Préstamos ya están en caché")
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error precargando datos: ${e.message}")
            }
        }
        
        setContent {
            CalculadoraTranCredito()
        }
    }
}

/**
 * La navegación de la app: cada ruta muestra su pantalla con la transición de su clase.
 */
@Composable
fun CalculadoraTranCredito() {
    val navController = rememberNavController()
    // "login" is the first screen shown; the detail route carries its product as the
    // {productoJson} path argument.
    NavHost(navController = navController, startDestination = "login") {
        composable("login") { with(LoginEntryContent(navController)) { Content(it) } }
        composable("main_menu") { with(MainMenuEntryContent(navController)) { Content(it) } }
        composable("clientes") { with(ClientesEntryContent(navController)) { Content(it) } }
        composable("registro_cliente") { with(RegistroClienteEntryContent(navController)) { Content(it) } }
        composable("calculadora") { CalculadoraEntryContent(navController)(this, it) }
        composable("prestamos") { PrestamosEntryContent(navController)(this, it) }
        composable("productos") { ProductosEntryContent(navController)(this, it) }
        composable("detalle_producto/{productoJson}") { DetalleProductoEntryContent(navController)(this, it) }
    }
}
