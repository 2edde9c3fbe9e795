package ddr;

import melnelin.Module;

/**
 * DDR module interface.
 */
public interface DDR extends Module{
}
