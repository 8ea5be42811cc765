package com.raltazo.jewelry.ui.home

/**
 * This is the number of items requested per search page.
 */
const val SIZE = 10
