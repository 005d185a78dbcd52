package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * This class may be used to represent Mrgs array.
 */
public class MRGSList extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
