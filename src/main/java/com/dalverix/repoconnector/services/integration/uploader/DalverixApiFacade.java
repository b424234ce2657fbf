/*
 * Declares what the connector asks of Dalverix: uploading a changed source file and getting an
 * import result, downloading a translated file for one locale, finding locales with updates, and
 * two checks of credentials and reachability. The check methods return nothing and report problems
 * only through exceptions.
 */
package com.dalverix.repoconnector.services.integration.uploader;

import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.model.DalverixResourceUpdate;
import com.dalverix.repoconnector.model.VcsResourceUpdate;
import com.dalverix.repoconnector.services.CredentialsInvalidException;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.vcs.data.AuthenticationConfig;

import java.io.File;
import java.util.List;

/**
 * Dalverix operations the connector uses. Credentials or resource data are passed on every call
 * instead of being held.
 */
public interface DalverixApiFacade {

    /**
     * DalverixRestApiException is declared separately from ServiceException, so callers can handle
     * REST failures apart from other service errors.
     */
    ImportResult upload(DalverixResourceUpdate resourceUpdate, File resource)
        throws ServiceException, DalverixRestApiException;

    /**
     * Fetches the translation for a single locale, and the result is handed back as a File.
     */
    File download(VcsResourceUpdate pullData, String locale) throws ServiceException;

    /**
     * The locales are worked out from the stored state of one resource, not from a live update.
     */
    List<String> getUpdatedLocales(ResourcePersistentData persistentData) throws ServiceException;

    void checkProjectAccess(AuthenticationConfig authenticationData)
        throws CredentialsInvalidException, DalverixRestApiException;

    /**
     * Only CredentialsInvalidException is declared. BrokerManager also catches the runtime
     * RestApiRuntimeException around this call.
     */
    void checkDalverixIsUp(AuthenticationConfig authenticationData)
        throws CredentialsInvalidException;
}
