package com.example.trancredit.domain.service

import android.util.Log
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Prestamo
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Servicio de dominio para gestión de préstamos
 * Maneja la lógica de negocio para préstamos, búsquedas y operaciones
 */
class PrestamosService(
    private val googleSheetsRepository: GoogleSheetsRepository,
    private val cacheRepository: CacheRepository,
    private val calculadoraService: CalculadoraService
) {
    
    /**
     * Obtiene préstamos desde Google Sheets según el usuario
     * @param usuario El usuario logueado
     * @return Lista de préstamos del usuario
     */
    suspend fun obtenerPrestamos(usuario: UsuarioLogueado?): List<Prestamo> = withContext(Dispatchers.IO) {
        // Any failure outside the Sheets fetch is caught here too, so callers always get a list
        // and never an exception; an empty list can mean either no loans or an error.
        try {
            Log.d("PrestamosService", "Obteniendo préstamos para usuario: ${usuario?.email}")
            
            // Limpiar caché para obtener siempre los datos desde Google Sheets
            cacheRepository.clearPrestamosCache()
            
            Log.d("PrestamosService", "Usuario puede ver todos los préstamos: ${usuario?.puedeVerTodosLosPrestamos()}")
            
            // Obtener desde Google Sheets con filtro por localidad si es administrador secundario
            val prestamos = try {
                // A null user, or one who cannot see every loan, takes the CUIL branch. With a
                // null user the CUIL filter is null.
                if (usuario?.puedeVerTodosLosPrestamos() == true) {
                    // Only one specific account maps to Mercedes; every other secondary admin gets
                    // Arrecifes. The same mapping is repeated in filtrarPrestamosPorUsuario, and
                    // both places must change together.
                    if (usuario.esAdminSecundario()) {
                        // Admin secundario: filtrar por su localidad
                        val localidad = when (usuario.email) {
                            "admin.secundaria@correo.example" -> "Mercedes"
                            else -> "Arrecifes"
                        }
                        Log.d("PrestamosService", "Obteniendo préstamos para admin secundario ($localidad)")
                        googleSheetsRepository.obtenerPrestamos(filtroLocalidad = localidad)
                    } else {
                        // Admin principal: puede ver todos los préstamos
                        Log.d("PrestamosService", "Obteniendo todos los préstamos para admin principal")
                        googleSheetsRepository.obtenerPrestamos()
                    }
                } else {
                    // Usuario normal: filtrar por CUIL
                    Log.d("PrestamosService", "Obteniendo préstamos filtrados por CUIL: ${usuario?.cuil}")
                    googleSheetsRepository.obtenerPrestamos(filtroCuil = usuario?.cuil)
                }
            } catch (e: Exception) {
                // A failed fetch becomes an empty list. Because the cache was cleared above and is
                // only refilled when data arrives, the cache stays empty after a failure.
                Log.e("PrestamosService", "Error obteniendo préstamos desde Google Sheets: ${e.message}")
                Log.e("PrestamosService", "Stack trace: ${e.stackTraceToString()}")
                emptyList()
            }
            
            // Guardar en caché si se obtuvieron datos
            if (prestamos.isNotEmpty()) {
                // Empty results are never cached, so obtenerPrestamosPorCliente will fetch from
                // Sheets again rather than reuse an empty list.
                cacheRepository.putPrestamos(prestamos)
            }
            
            Log.d("PrestamosService", "Préstamos obtenidos desde Google Sheets: ${prestamos.size}")
            
            // Aplicar filtrado adicional por usuario
            val prestamosFiltrados = filtrarPrestamosPorUsuario(prestamos, usuario)
            Log.d("PrestamosService", "Préstamos después del filtrado: ${prestamosFiltrados.size}")
            
            prestamosFiltrados
            
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error obteniendo préstamos: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Filtra préstamos según el tipo de usuario
     * @param prestamos Lista completa de préstamos
     * @param usuario El usuario logueado
     * @return Lista filtrada de préstamos
     */
    private fun filtrarPrestamosPorUsuario(prestamos: List<Prestamo>, usuario: UsuarioLogueado?): List<Prestamo> {
        Log.d("PrestamosService", "Filtrando ${prestamos.size} préstamos para usuario: ${usuario?.email}")
        
        // This repeats the Sheets-side filter on the returned rows, so the result follows the
        // user's scope even if the repository returns unfiltered data. Locality is compared
        // ignoring case, so "mercedes" matches "Mercedes".
        val prestamosFiltrados = when {
            // Administradores: todos los préstamos o los de su localidad
            usuario?.puedeVerTodosLosPrestamos() == true -> {
                if (usuario.esAdminSecundario()) {
                    // Admin secundario: filtrar por su localidad
                    val localidad = when (usuario.email) {
                        "admin.secundaria@correo.example" -> "mercedes" // Mercedes - Normalizada
                        else -> "arrecifes" // Por defecto Arrecifes - Normalizada
                    }
                    val prestamosPorLocalidad = prestamos.filter { prestamo ->
                        prestamo.localidad.equals(localidad, ignoreCase = true)
                    }
                    Log.d("PrestamosService", "Admin secundario - Préstamos filtrados por $localidad: ${prestamosPorLocalidad.size}")
                    prestamosPorLocalidad
                } else {
                    // Admin principal: ve todos los préstamos
                    Log.d("PrestamosService", "Admin principal - Todos los préstamos: ${prestamos.size}")
                    prestamos
                }
            }
            
            // Usuario normal: solo sus propios préstamos
            else -> {
                // clienteCuil is a non-null String, so when the user or their CUIL is null nothing
                // matches and the result is empty.
                val prestamosCliente = prestamos.filter { prestamo ->
                    prestamo.clienteCuil == usuario?.cuil
                }
                Log.d("PrestamosService", "Usuario normal - Préstamos filtrados por CUIL ${usuario?.cuil}: ${prestamosCliente.size}")
                prestamosCliente
            }
        }
        
        Log.d("PrestamosService", "Resultado final del filtrado: ${prestamosFiltrados.size} préstamos")
        return prestamosFiltrados
    }
    
    /**
     * Obtiene préstamos específicos por CUIL de cliente
     * @param cuil CUIL del cliente
     * @return Lista de préstamos del cliente específico
     */
    suspend fun obtenerPrestamosPorCliente(cuil: String): List<Prestamo> = withContext(Dispatchers.IO) {
        try {
            // This uses the cached list when present; otherwise it fetches every loan, unfiltered,
            // and does not store the result in the cache.
            val prestamos = cacheRepository.getPrestamos() ?: 
                googleSheetsRepository.obtenerPrestamos()
            
            prestamos.filter { it.clienteCuil == cuil }
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error obteniendo préstamos por cliente: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Agrega un nuevo préstamo
     * @param prestamo El préstamo a agregar
     * @return true si se agregó exitosamente
     */
    suspend fun agregarPrestamo(prestamo: Prestamo): Boolean = withContext(Dispatchers.IO) {
        try {
            val exito = googleSheetsRepository.agregarPrestamo(prestamo)
            
            // The cache is cleared only on success; after a failed write the previous cached list
            // remains.
            if (exito) {
                // Limpiar caché para forzar actualización
                cacheRepository.clearPrestamosCache()
                Log.d("PrestamosService", "Préstamo agregado exitosamente")
            }
            
            exito
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error agregando préstamo: ${e.message}")
            false
        }
    }
    
    /**
     * Actualiza el contador de pagos de un préstamo
     * @param prestamoId ID del préstamo
     * @param nuevoContador Nuevo valor del contador
     * @param diasPrestamo Días del préstamo para determinar estado
     * @return true si se actualizó exitosamente
     */
    suspend fun actualizarContadorPagos(prestamoId: String, nuevoContador: Int, diasPrestamo: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val exito = googleSheetsRepository.actualizarContadorPagos(prestamoId, nuevoContador, diasPrestamo)
            
            if (exito) {
                // Limpiar caché para forzar actualización
                cacheRepository.clearPrestamosCache()
                Log.d("PrestamosService", "Contador de pagos actualizado exitosamente")
            }
            
            exito
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error actualizando contador de pagos: ${e.message}")
            false
        }
    }
    
    /**
     * Obtiene préstamos activos (no finalizados)
     * @param usuario El usuario logueado
     * @return Lista de préstamos activos
     */
    suspend fun obtenerPrestamosActivos(usuario: UsuarioLogueado?): List<Prestamo> = withContext(Dispatchers.IO) {
        try {
            // This goes through obtenerPrestamos, so it always reads Sheets fresh and applies the
            // user's scope.
            val todosPrestamos = obtenerPrestamos(usuario)
            todosPrestamos.filter { !it.estaFinalizado() }
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error obteniendo préstamos activos: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Obtiene préstamos finalizados
     * @param usuario El usuario logueado
     * @return Lista de préstamos finalizados
     */
    suspend fun obtenerPrestamosFinalizados(usuario: UsuarioLogueado?): List<Prestamo> = withContext(Dispatchers.IO) {
        try {
            val todosPrestamos = obtenerPrestamos(usuario)
            todosPrestamos.filter { it.estaFinalizado() }
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error obteniendo préstamos finalizados: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Obtiene préstamos con atraso
     * @param usuario El usuario logueado
     * @return Lista de préstamos con atraso
     */
    suspend fun obtenerPrestamosConAtraso(usuario: UsuarioLogueado?): List<Prestamo> = withContext(Dispatchers.IO) {
        try {
            val prestamosActivos = obtenerPrestamosActivos(usuario)
            
            // Only active loans are checked; a loan counts as late when calculadoraService reports
            // more than zero days.
            prestamosActivos.filter { prestamo ->
                val diasAtraso = calculadoraService.calcularDiasAtraso(
                    prestamo.fechaInicio,
                    prestamo.contadorPagos,
                    prestamo.estado
                )
                diasAtraso > 0
            }
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error obteniendo préstamos con atraso: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Obtiene estadísticas de préstamos para un usuario
     * @param usuario El usuario logueado
     * @return Map con estadísticas
     */
    suspend fun obtenerEstadisticasPrestamos(usuario: UsuarioLogueado?): Map<String, Any> = withContext(Dispatchers.IO) {
        try {
            val todosPrestamos = obtenerPrestamos(usuario)
            val prestamosActivos = todosPrestamos.filter { !it.estaFinalizado() }
            val prestamosFinalizados = todosPrestamos.filter { it.estaFinalizado() }
            // This triggers a second full fetch through obtenerPrestamosActivos, so its count can
            // come from a different snapshot than the other figures if the sheet changes between
            // calls.
            val prestamosConAtraso = obtenerPrestamosConAtraso(usuario)
            
            val montoTotalActivos = prestamosActivos.sumOf { it.montoNumerico }
            val montoTotalFinalizados = prestamosFinalizados.sumOf { it.montoNumerico }
            val montoTotal = todosPrestamos.sumOf { it.montoNumerico }
            
            // promedioPrestamo is montoTotal over the loan count, e.g. 6000 across 3 loans gives
            // 2000; with no loans it is 0.0, which avoids dividing by zero. The map is empty on
            // error, so readers must handle missing keys.
            mapOf(
                "totalPrestamos" to todosPrestamos.size,
                "prestamosActivos" to prestamosActivos.size,
                "prestamosFinalizados" to prestamosFinalizados.size,
                "prestamosConAtraso" to prestamosConAtraso.size,
                "montoTotalActivos" to montoTotalActivos,
                "montoTotalFinalizados" to montoTotalFinalizados,
                "montoTotal" to montoTotal,
                "promedioPrestamo" to if (todosPrestamos.isNotEmpty()) montoTotal / todosPrestamos.size else 0.0
            )
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error obteniendo estadísticas: ${e.message}")
            emptyMap()
        }
    }
    
    /**
     * Busca préstamos por criterios específicos
     * @param criterio El criterio de búsqueda
     * @param usuario El usuario logueado
     * @return Lista de préstamos que coinciden con el criterio
     */
    suspend fun buscarPrestamos(criterio: String, usuario: UsuarioLogueado?): List<Prestamo> = withContext(Dispatchers.IO) {
        try {
            val todosPrestamos = obtenerPrestamos(usuario)
            val criterioLower = criterio.lowercase()
            
            // The CUIL is matched against the raw criterion and is case-sensitive, while name, id
            // and locality use lowercase. An empty criterion matches every loan.
            todosPrestamos.filter { prestamo ->
                prestamo.clienteNombreCompleto.lowercase().contains(criterioLower) ||
                prestamo.clienteCuil.contains(criterio) ||
                prestamo.id.lowercase().contains(criterioLower) ||
                prestamo.localidad.lowercase().contains(criterioLower)
            }
        } catch (e: Exception) {
            Log.e("PrestamosService", "Error buscando préstamos: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Valida si un préstamo es válido para operaciones
     * @param prestamo El préstamo a validar
     * @return par de validez y mensaje de error
     */
    fun validarPrestamo(prestamo: Prestamo): Pair<Boolean, String> {
        // Checks run in order and the first failure wins, so incomplete data is reported before
        // amount, installment or days. The message is also filled on success.
        return when {
            !prestamo.esValido() -> false to "Datos del préstamo incompletos"
            prestamo.montoNumerico <= 0 -> false to "El monto debe ser mayor a 0"
            prestamo.cuotaNumerica <= 0 -> false to "La cuota debe ser mayor a 0"
            prestamo.diasNumericos <= 0 -> false to "Los días deben ser mayor a 0"
            prestamo.fechaInicio.isBlank() -> false to "La fecha de inicio es requerida"
            prestamo.fechaVencimiento.isBlank() -> false to "La fecha de vencimiento es requerida"
            else -> true to "Préstamo válido"
        }
    }
    
    /**
     * Limpia el caché de préstamos
     */
    fun limpiarCache() {
        cacheRepository.clearPrestamosCache()
        Log.d("PrestamosService", "Caché de préstamos limpiado")
    }
    
    /**
     * Obtiene información del estado del caché
     * @return Map con información del caché
     */
    fun getPrestamosStats(): Map<String, Any> {
        val cacheStats = cacheRepository.getCacheStats()
        // cacheExpired is true when the cached count is 0 or is not an Int, because the elvis
        // operator binds before ==.
        return mapOf(
            "prestamosEnCache" to (cacheStats["prestamos"] ?: 0),
            "cacheExpired" to (cacheStats["prestamos"] as? Int ?: 0 == 0),
            "cacheNearExpiration" to cacheRepository.isPrestamosCacheNearExpiration()
        )
    }
}
