package org.bririvik.id

import org.bririvik.id.model.EFDG13Model

/**
 * The citizen data that ChipCardReader copies out of DG13 for CitizenInfoModel.
 */
class CitizenInfo : EFDG13Model()
