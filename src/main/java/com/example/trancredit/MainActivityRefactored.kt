/*
 * Builds the app's object graph by hand and hosts its Compose navigation. onCreate creates two
 * repositories shared by every service, then the services, then one view model per screen, and
 * only after that sets the content that reads them. The logged-in user lives as Compose state
 * inside the content; login sets it, logout clears it, and the main, clientes and prestamos
 * screens receive it. A background preload starts once when the content first composes.
 */
package com.example.trancredit

import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import com.example.trancredit.domain.service.AuthenticationService
import com.example.trancredit.domain.service.CalculadoraService
import com.example.trancredit.domain.service.ClientesService
import com.example.trancredit.domain.service.PrestamosService
import com.example.trancredit.presentation.viewmodel.CalculadoraViewModel
import com.example.trancredit.presentation.viewmodel.ClientesViewModel
import com.example.trancredit.presentation.viewmodel.LoginViewModel
import com.example.trancredit.presentation.viewmodel.PrestamosViewModel
import com.example.trancredit.presentation.viewmodel.ProductosViewModel
import com.example.trancredit.ui.theme.TranCreditTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivityRefactored : FragmentActivity() {

    // Repositorios y servicios
    private lateinit var googleSheetsRepository: GoogleSheetsRepository
    /**
     * One instance of each repository is passed to every service and to ProductosViewModel, so all
     * of them share whatever these objects hold.
     */
    private lateinit var cacheRepository: CacheRepository
    private lateinit var authenticationService: AuthenticationService
    private lateinit var prestamosService: PrestamosService
    private lateinit var clientesService: ClientesService
    private lateinit var calculadoraService: CalculadoraService

    // ViewModels
    private lateinit var loginViewModel: LoginViewModel
    /**
     * These are created once per activity instance, so each screen gets the same view model every
     * time it is navigated to and its state survives leaving and returning.
     */
    private lateinit var prestamosViewModel: PrestamosViewModel
    private lateinit var clientesViewModel: ClientesViewModel
    private lateinit var calculadoraViewModel: CalculadoraViewModel
    private lateinit var productosViewModel: ProductosViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicializar repositorios (Capa de Datos)
        googleSheetsRepository = GoogleSheetsRepository()
        cacheRepository = CacheRepository()

        // Inicializar servicios (Capa de Dominio)
        authenticationService = AuthenticationService(googleSheetsRepository, cacheRepository)
        // This must be created before prestamosService, which receives it; reading a lateinit
        // field before it is assigned throws UninitializedPropertyAccessException.
        calculadoraService = CalculadoraService(googleSheetsRepository, cacheRepository)
        clientesService = ClientesService(googleSheetsRepository, cacheRepository)
        prestamosService = PrestamosService(googleSheetsRepository, cacheRepository, calculadoraService)

        // Inicializar ViewModels (Capa de Presentación)
        loginViewModel = LoginViewModel(authenticationService)
        prestamosViewModel = PrestamosViewModel(prestamosService)
        clientesViewModel = ClientesViewModel(clientesService)
        calculadoraViewModel = CalculadoraViewModel(calculadoraService)
        // Unlike the other view models, this one takes the repositories directly instead of a
        // service.
        productosViewModel = ProductosViewModel(googleSheetsRepository, cacheRepository)

        setContent {
            TranCreditTheme {
                val navController = rememberNavController()
                // Null until a login succeeds; remember keeps it across recompositions but not
                // across recreation of the activity, which runs onCreate again.
                var usuarioActual: UsuarioLogueado? by remember { mutableStateOf(null) }

                // Precarga de datos al iniciar la composición
                LaunchedEffect(Unit) {
                    precargarDatos()
                }

                // Route strings here must match the strings passed to navigate elsewhere, or
                // navigation fails at runtime.
                NavHost(navController = navController, startDestination = "login") {
                    composable("login") {
                        // The user is stored before navigating so the main screen reads a non-null
                        // value; the login entry stays on the back stack below main.
                        LoginScreenRefactored(
                            navController = navController,
                            viewModel = loginViewModel,
                            onLoginSuccess = { user ->
                                usuarioActual = user
                                navController.navigate("main")
                            }
                        )
                    }
                    composable("main") {
                        // On logout the user is cleared first, then main and anything above it are
                        // popped before login is pushed.
                        MainMenuScreenRefactored(
                            navController = navController,
                            usuario = usuarioActual,
                            onLogout = {
                                usuarioActual = null
                                navController.navigate("login") { popUpTo("main") { inclusive = true } }
                            }
                        )
                    }
                    composable("clientes") {
                        ClientesScreenRefactored(
                            navController = navController,
                            viewModel = clientesViewModel,
                            usuario = usuarioActual
                        )
                    }
                    composable("prestamos") {
                        PrestamosScreenRefactored(
                            navController = navController,
                            viewModel = prestamosViewModel,
                            usuario = usuarioActual
                        )
                    }
                    composable("calculadora") {
                        CalculadoraScreenRefactored(
                            navController = navController,
                            viewModel = calculadoraViewModel
                        )
                    }
                    composable("productos") {
                        ProductosScreenRefactored(
                            navController = navController,
                            viewModel = productosViewModel
                        )
                    }
                }
            }
        }
    }

    /**
     * Precarga la tabla de interés y los productos en segundo plano
     */
    private fun precargarDatos() {
        // The coroutine belongs to lifecycleScope, not to the composition, so it is cancelled only
        // when the activity is destroyed, and the IO dispatcher keeps the loading off the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Precarga tabla de interés
                calculadoraService.obtenerInteresPorDias(30)

                // Precarga productos
                productosViewModel.cargarProductos()

                Log.d("MainActivityRefactored", "Datos precargados exitosamente")

            } catch (e: Exception) {
                // If the first call throws, execution jumps here and cargarProductos never runs,
                // so products are not preloaded in that case.
                Log.e("MainActivityRefactored", "Error precargando datos: ${e.message}")
                // El error solo se registra, no se propaga
            }
        }
    }
}
