/*
 * Four constants, SDK, REGISTER, AIRCRAFT, READY, ordered by declaration.
 */
package com.ralriro.drone

enum class SdkStage { SDK, REGISTER, AIRCRAFT, READY }
