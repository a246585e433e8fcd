package com.obvotec.agylia.agylia.Data.Certification

/**
 * The answer of LearnerCertificates: the learner's certificates and the certifications they belong
 * to.
 */
class CertificationResult {
    var certificates = ArrayList<Certificate>()
    var certifications = ArrayList<Certification>()
}
