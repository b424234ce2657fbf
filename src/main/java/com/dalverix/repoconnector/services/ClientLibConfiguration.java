/*
 * Publishes a LibNameVersionHolder bean that describes the client library by name and version.
 */
package com.dalverix.repoconnector.services;

import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.v2.client.useragent.LibNameVersionHolder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClientLibConfiguration {

	@Bean
	public LibNameVersionHolder libNameVersionHolder(@Value("${client}") String client, @Value("${version}") String version) throws Exception {
		// Built for FilesApi, then its name and version are replaced by the values of the client
		// and version properties.
		LibNameVersionHolder libNameVersionHolder = new LibNameVersionHolder(FilesApi.class);
		libNameVersionHolder.setClientLibName(client);
		libNameVersionHolder.setClientLibVersion(version);
		return libNameVersionHolder;
	}
}
