/*
 * Declares the LL log-level enum shared by screens implementing this interface.
 */
package com.pelmetra.avtechdvr;

/**
 * Types shared by the screens: the log levels that PelmetraLib.LOG takes.
 */
public interface TypeDefine
{
	enum LL { V, D, I, W, E }
}
