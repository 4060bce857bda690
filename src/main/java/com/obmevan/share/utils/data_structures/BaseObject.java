package com.obmevan.share.utils.data_structures;

/**
 * Common base of the project's plain value objects.
 */
public abstract class BaseObject {
}
