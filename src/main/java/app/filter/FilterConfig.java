package app.filter;

/**
 * Options of a thumbnail FilterJob. The jobs run with the preset alone, so none is set yet.
 */
public final class FilterConfig {
}
