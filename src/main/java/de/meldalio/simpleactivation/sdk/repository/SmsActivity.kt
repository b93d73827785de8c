package de.meldalio.simpleactivation.sdk.repository

import de.meldalio.simpleactivation.sdk.ui.CoreActivity

//No UI available
class SmsActivity  : CoreActivity()
