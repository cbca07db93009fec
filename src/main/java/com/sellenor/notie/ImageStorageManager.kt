package com.sellenor.notie

/**
 * Image storage manager; MainActivity keeps one, and nothing is stored through it yet.
 */
class ImageStorageManager
