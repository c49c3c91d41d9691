/*
 * Keeps the product screen state in one StateFlow and fills it from a cache first, then from a
 * Google Sheets source. Once cargarProductos has filled `productos`, search, category filter,
 * lookup by id and category listing all work only on that in-memory list, so they find nothing
 * before a successful load. Each action launches in viewModelScope, replaces the state with copy,
 * and on exception puts a message in `error`. refrescarProductos empties the cache before
 * reloading, so the sheet is read again.
 */
package com.example.trancredit.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProductosViewModel(
    private val googleSheetsRepository: GoogleSheetsRepository,
    private val cacheRepository: CacheRepository
) : ViewModel() {
    
    /**
     * Only this class writes the mutable flow; the UI observes the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(ProductosUiState())
    val uiState: StateFlow<ProductosUiState> = _uiState.asStateFlow()
    
    /**
     * Cargar todos los productos
     */
    fun cargarProductos() {
        viewModelScope.launch {
            // Clears any earlier error, so a message left from a failed load is not shown during
            // the retry.
            _uiState.value = _uiState.value.copy(isLoading = true, error = "")
            
            try {
                // Verificar cache primero
                val cachedProductos = cacheRepository.getProductos()
                // Any non-null cached list counts as a hit, even an empty one, and skips the
                // remote read.
                if (cachedProductos != null) {
                    _uiState.value = _uiState.value.copy(
                        productos = cachedProductos,
                        isLoading = false,
                        error = ""
                    )
                    // Leaves only this coroutine, so neither the sheet fetch nor the later state
                    // update runs.
                    return@launch
                }
                
                // Cargar desde Google Sheets
                val productos = googleSheetsRepository.obtenerProductos()
                
                // Guardar en cache
                if (productos.isNotEmpty()) {
                    // Empty results are not cached, so the next load asks the sheet again.
                    cacheRepository.putProductos(productos)
                }
                
                _uiState.value = _uiState.value.copy(
                    productos = productos,
                    isLoading = false,
                    error = ""
                )
                
            } catch (e: Exception) {
                // Keeps the previous `productos`, so a failed reload still shows the last list.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error cargando productos: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Buscar productos por criterio
     */
    fun buscarProductos(criterio: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            try {
                // Both sides are lowercased, so criterio "LAP" matches categoria "Laptops". An
                // empty criterio is contained in every string, so all products match.
                val productosFiltrados = _uiState.value.productos.filter { producto ->
                    producto.nombre.lowercase().contains(criterio.lowercase()) ||
                    producto.descripcion.lowercase().contains(criterio.lowercase()) ||
                    producto.categoria.lowercase().contains(criterio.lowercase())
                }
                
                // The result goes to productosFiltrados while `productos` stays whole, so later
                // searches always start from the full list.
                _uiState.value = _uiState.value.copy(
                    productosFiltrados = productosFiltrados,
                    isLoading = false,
                    criterio = criterio
                )
                
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error buscando productos: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Filtrar productos por categoría
     */
    fun filtrarProductosPorCategoria(categoria: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            try {
                // Exact match apart from case: "ropa" matches "Ropa" but not "Ropa Deportiva".
                val productosFiltrados = _uiState.value.productos.filter { producto ->
                    producto.categoria.equals(categoria, ignoreCase = true)
                }
                
                _uiState.value = _uiState.value.copy(
                    productosFiltrados = productosFiltrados,
                    isLoading = false,
                    categoriaSeleccionada = categoria
                )
                
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error filtrando productos: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Obtener producto por ID
     */
    fun obtenerProductoPorId(id: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            try {
                // When no id matches, the selection becomes null, clearing any earlier choice.
                val producto = _uiState.value.productos.find { it.id == id }
                
                _uiState.value = _uiState.value.copy(
                    productoSeleccionado = producto,
                    isLoading = false
                )
                
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error obteniendo producto: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Obtener categorías disponibles
     */
    fun obtenerCategorias() {
        viewModelScope.launch {
            try {
                // For categories ["b", "A", "b"], distinct gives ["b", "A"] and sorted gives ["A",
                // "b"]. The sort follows String order, so uppercase comes before lowercase.
                val categorias = _uiState.value.productos
                    .map { it.categoria }
                    .distinct()
                    .sorted()
                
                // Sets isLoading to false although this method never set it to true.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    categorias = categorias
                )
                
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = "Error obteniendo categorías: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Validar URL de imagen
     */
    fun validarUrlImagen(url: String): Boolean {
        return try {
            // Verificar formato de URL
            if (url.isBlank()) return false
            
            // Verificar que sea HTTP o HTTPS
            if (!url.startsWith("https://") && !url.startsWith("http://")) return false
            
            // Verificar extensiones válidas
            val extensionesValidas = listOf(".jpg", ".jpeg", ".png", ".webp")
            extensionesValidas.any { url.contains(it) }
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Refrescar cache de productos
     */
    fun refrescarProductos() {
        // The cache is cleared now, before cargarProductos launches, so that load reads the sheet.
        cacheRepository.clearProductosCache()
        cargarProductos()
    }
    
    /**
     * Limpiar error
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = "")
    }
    
    /**
     * Limpiar producto seleccionado
     */
    fun clearProductoSeleccionado() {
        _uiState.value = _uiState.value.copy(productoSeleccionado = null)
    }
    
    /**
     * Limpiar filtros
     */
    fun limpiarFiltros() {
        // Empties the filtered list and both filter values, but leaves `productos` and
        // productoSeleccionado as they are.
        _uiState.value = _uiState.value.copy(
            productosFiltrados = emptyList(),
            criterio = "",
            categoriaSeleccionada = ""
        )
    }
}
