/*
 * Base for builders that copy one authentication type's settings from a repository's Typesafe
 * Config into AuthenticationData. Each subclass fixes its type and reads keys under the path named
 * after that type.
 */
package com.dalverix.repoconnector.services.vcs.data.authentication;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.typesafe.config.Config;

public abstract class AbstractAuthenticationBuilder {
   
   protected static final String NAME_SEPARATOR = ".";
   
   private AuthenticationType type;
   
   public AbstractAuthenticationBuilder(AuthenticationType type) {
      this.type = type;
   }
   
   /**
    * This is true only when the config holds a non-null value at the type's name.
    */
   public boolean isApplicable(Config repositoryConfig) {
      return repositoryConfig.hasPath(type.getName());
   }
   
   public abstract void apply(final Config repositoryConfig, final AuthenticationData repositoryData); 
   
   protected AuthenticationType getType() {
      return type;
   }
}
