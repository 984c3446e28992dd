/* Stand-in for the platform's PerSaveSuccessService: the project only constructs it. */
package kd.sdk.hr.hpfs.business.service.impl;

public class PerSaveSuccessService {
}
