/*
 * Stand-in for the platform's component arguments (com.brinofen.hilib.HiATLParam);
 * the components take it but call nothing on it.
 */
package com.brinofen.hilib;

public class HiATLParam {
}
