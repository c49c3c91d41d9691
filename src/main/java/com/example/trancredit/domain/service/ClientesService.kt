/*
 * Serves client records cache-first: a cached list is used when present, otherwise the list is
 * fetched from Google Sheets and cached if it is non-empty, and then it is filtered by the
 * logged-in user's permissions. Search, locality filtering, statistics and the locality list all
 * go through obtenerClientes, so they see only the clients that user may see; the CUIL and email
 * lookups read the full list instead. Adding a client first checks the sheet for a duplicate email
 * and CUIL, then clears the client cache on success so the next read refetches. Every suspend
 * method runs on Dispatchers.IO and logs any exception, then returns an empty, null or false
 * result.
 */
package com.example.trancredit.domain.service

import android.util.Log
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Cliente
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Servicio para manejar operaciones relacionadas con clientes
 */
class ClientesService(
    private val googleSheetsRepository: GoogleSheetsRepository,
    private val cacheRepository: CacheRepository
) {
    
    /**
     * Obtiene todos los clientes según los permisos del usuario
     */
    suspend fun obtenerClientes(usuario: UsuarioLogueado?): List<Cliente> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Intentar obtener del caché primero
            val clientesCache = cacheRepository.getClientes()
            // Any non-null cache is served as is, even an empty list; only null triggers the
            // Sheets fetch.
            if (clientesCache != null) {
                Log.d("ClientesService", "Clientes obtenidos del caché: ${clientesCache.size}")
                return@withContext filtrarClientesPorUsuario(clientesCache, usuario)
            }
            
            // Si no hay caché, obtener de Google Sheets
            val clientes = googleSheetsRepository.obtenerClientes()
            
            // Guardar en caché para futuras consultas
            if (clientes.isNotEmpty()) {
                // An empty fetch is not cached, so an empty sheet is fetched again on every call.
                cacheRepository.putClientes(clientes)
            }
            
            Log.d("ClientesService", "Clientes obtenidos desde Google Sheets: ${clientes.size}")
            return@withContext filtrarClientesPorUsuario(clientes, usuario)
        } catch (e: Exception) {
            Log.e("ClientesService", "Error obteniendo clientes: ${e.message}")
            // A failure returns the same empty list as having no clients, so callers cannot tell
            // the two apart.
            emptyList()
        }
    }
    
    /**
     * Filtra clientes según el tipo de usuario
     */
    private fun filtrarClientesPorUsuario(clientes: List<Cliente>, usuario: UsuarioLogueado?): List<Cliente> {
        return when {
            // A null user fails this check and falls to the else branch, where each client's mail
            // is compared with null.
            usuario?.puedeVerTodosLosClientes() == true -> {
                // Administradores ven clientes según su tipo
                when {
                    // usuario is non-null here because the check above only passes for a non-null
                    // user; the locality match ignores case, so "ARRECIFES" also matches.
                    usuario.esAdminSecundario() -> {
                        // Admin secundario solo ve clientes de Arrecifes
                        clientes.filter { it.localidad.equals("arrecifes", ignoreCase = true) }
                    }
                    else -> {
                        // Admin normal ve todos los clientes
                        clientes
                    }
                }
            }
            else -> {
                // Usuarios normales solo ven su propio cliente
                clientes.filter { it.mail == usuario?.email }
            }
        }
    }
    
    /**
     * Obtiene un cliente por su CUIL
     */
    suspend fun obtenerClientePorCuil(cuil: String): Cliente? = withContext(Dispatchers.IO) {
        return@withContext try {
            // This lookup skips the permission filter, and a list fetched here is not written to
            // the cache.
            val clientes = cacheRepository.getClientes() ?: googleSheetsRepository.obtenerClientes()
            clientes.find { it.cuil == cuil }
        } catch (e: Exception) {
            Log.e("ClientesService", "Error obteniendo cliente por CUIL: ${e.message}")
            null
        }
    }
    
    /**
     * Obtiene un cliente por su email
     */
    suspend fun obtenerClientePorEmail(email: String): Cliente? = withContext(Dispatchers.IO) {
        return@withContext try {
            val clientes = cacheRepository.getClientes() ?: googleSheetsRepository.obtenerClientes()
            clientes.find { it.mail == email }
        } catch (e: Exception) {
            Log.e("ClientesService", "Error obteniendo cliente por email: ${e.message}")
            null
        }
    }
    
    /**
     * Agrega un nuevo cliente
     */
    suspend fun agregarCliente(cliente: Cliente): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // Verificar que el email no exista
            if (googleSheetsRepository.verificarEmailExiste(cliente.mail)) {
                Log.d("ClientesService", "Email ya existe en el sistema: ${cliente.mail}")
                return@withContext false
            }
            
            // Verificar que el CUIL no exista
            if (googleSheetsRepository.verificarCuilExiste(cliente.cuil)) {
                Log.d("ClientesService", "CUIL ya existe en el sistema: ${cliente.cuil}")
                return@withContext false
            }
            
            // If the write returns false, the cache is kept, because nothing changed.
            val success = googleSheetsRepository.agregarCliente(cliente)
            if (success) {
                // Limpiar caché para forzar actualización
                cacheRepository.clearClientesCache()
                Log.d("ClientesService", "Cliente agregado exitosamente")
            }
            return@withContext success
        } catch (e: Exception) {
            Log.e("ClientesService", "Error agregando cliente: ${e.message}")
            false
        }
    }
    
    /**
     * Busca clientes por criterio
     */
    suspend fun buscarClientes(criterio: String, usuario: UsuarioLogueado?): List<Cliente> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Search runs only over the clients this user may see; errors from the fetch are
            // already turned into an empty list there.
            val clientes = obtenerClientes(usuario)
            val criterioLower = criterio.lowercase()
            
            // Name, mail and locality are compared in lowercase, while CUIL and phone use the raw
            // criterion. An empty criterion matches every client, because contains("") is true.
            clientes.filter { cliente ->
                cliente.getNombreCompleto().lowercase().contains(criterioLower) ||
                cliente.cuil.contains(criterio) ||
                cliente.mail.lowercase().contains(criterioLower) ||
                cliente.localidad.lowercase().contains(criterioLower) ||
                cliente.telefono.contains(criterio)
            }
        } catch (e: Exception) {
            Log.e("ClientesService", "Error buscando clientes: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Obtiene clientes por localidad
     */
    suspend fun obtenerClientesPorLocalidad(localidad: String, usuario: UsuarioLogueado?): List<Cliente> = withContext(Dispatchers.IO) {
        return@withContext try {
            val clientes = obtenerClientes(usuario)
            clientes.filter { it.localidad.equals(localidad, ignoreCase = true) }
        } catch (e: Exception) {
            Log.e("ClientesService", "Error obteniendo clientes por localidad: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Obtiene estadísticas de clientes
     */
    suspend fun obtenerEstadisticasClientes(usuario: UsuarioLogueado?): Map<String, Any> = withContext(Dispatchers.IO) {
        return@withContext try {
            val clientes = obtenerClientes(usuario)
            // Clients are split on the esAdmin flag, so clientesAdmin plus clientesNormales always
            // equals totalClientes.
            val clientesAdmin = clientes.filter { it.esAdmin }
            val clientesNormales = clientes.filter { !it.esAdmin }
            
            // Estadísticas por localidad
            val localidades = clientes.map { it.localidad }.distinct()
            val clientesPorLocalidad = localidades.associateWith { localidad ->
                clientes.count { it.localidad.equals(localidad, ignoreCase = true) }
            }
            
            // The average uses integer division, so 7 clients over 3 localities gives 2. The
            // isNotEmpty guard returns 0 when there are no clients instead of dividing by zero.
            mapOf(
                "totalClientes" to clientes.size,
                "clientesAdmin" to clientesAdmin.size,
                "clientesNormales" to clientesNormales.size,
                "localidades" to localidades.size,
                "clientesPorLocalidad" to clientesPorLocalidad,
                "promedioClientesPorLocalidad" to if (localidades.isNotEmpty()) clientes.size / localidades.size else 0
            )
        } catch (e: Exception) {
            Log.e("ClientesService", "Error obteniendo estadísticas: ${e.message}")
            emptyMap()
        }
    }
    
    /**
     * Valida datos de cliente
     */
    fun validarCliente(cliente: Cliente): Pair<Boolean, String> {
        // Checks run in a fixed order and the first failure returns its message, so an esValido
        // failure hides the more specific messages below.
        if (!cliente.esValido()) {
            return Pair(false, "Datos del cliente incompletos")
        }
        
        // Validar email
        if (!esEmailValido(cliente.mail)) {
            return Pair(false, "Email inválido")
        }
        
        // Validar CUIL
        if (!esCuilValido(cliente.cuil)) {
            return Pair(false, "CUIL inválido")
        }
        
        // Validar nombre y apellido
        if (cliente.nombre.isBlank()) {
            return Pair(false, "El nombre es requerido")
        }
        
        if (cliente.apellido.isBlank()) {
            return Pair(false, "El apellido es requerido")
        }
        
        // Validar localidad
        if (cliente.localidad.isBlank()) {
            return Pair(false, "La localidad es requerida")
        }
        
        return Pair(true, "Cliente válido")
    }
    
    /**
     * Valida formato de email
     */
    private fun esEmailValido(email: String): Boolean {
        val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
        return emailRegex.matches(email)
    }
    
    /**
     * Valida formato de CUIL
     */
    private fun esCuilValido(cuil: String): Boolean {
        // CUIL de 11 dígitos
        return cuil.matches(Regex("\\d{11}"))
    }
    
    /**
     * Obtiene lista de localidades disponibles
     */
    suspend fun obtenerLocalidades(usuario: UsuarioLogueado?): List<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val clientes = obtenerClientes(usuario)
            // sorted() uses plain string order, which is case-sensitive, so uppercase names sort
            // before lowercase ones.
            clientes.map { it.localidad }.distinct().sorted()
        } catch (e: Exception) {
            Log.e("ClientesService", "Error obteniendo localidades: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Limpia el caché de clientes
     */
    fun limpiarCache() {
        // The next obtenerClientes call will fetch from Sheets again.
        cacheRepository.clearClientesCache()
        Log.d("ClientesService", "Caché de clientes limpiado")
    }
    
    /**
     * Obtiene estadísticas del caché de clientes
     */
    fun getClientesStats(): Map<String, Any> {
        val cacheStats = cacheRepository.getCacheStats()
        // The Elvis operator binds tighter than ==, so cacheExpired is true when the "clientes"
        // entry is missing, is not an Int, or is 0. For example, 12 gives false. clientesEnCache
        // passes the raw entry through, or 0 when it is missing.
        return mapOf(
            "clientesEnCache" to (cacheStats["clientes"] ?: 0),
            "cacheExpired" to ((cacheStats["clientes"] as? Int) ?: 0 == 0)
        )
    }
}
