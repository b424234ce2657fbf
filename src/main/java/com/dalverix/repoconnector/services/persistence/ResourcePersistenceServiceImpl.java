/*
 * Stores resource rows and reads them back by Dalverix URI, by repository key and path, or by
 * repository key alone; each row links to a repository row and owns a set of locale rows. save
 * looks the resource up by key and path and creates it if absent, along with its repository
 * through findOrCreateRepository when that row is missing. It then copies the fields and syncs the
 * locales before the Dao save. remove deletes the locale rows before the resource itself. List
 * results cast each ResourceDTO to ResourcePersistentData.
 */
package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.services.persistence.dto.LocaleDTO;
import com.dalverix.repoconnector.services.persistence.dto.RepositoryDTO;
import com.dalverix.repoconnector.services.persistence.dto.ResourceDTO;

import jakarta.persistence.criteria.Join;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourcePersistenceServiceImpl extends AbstractPersistenceService implements ResourcePersistenceService {

	@Override
	@Transactional(readOnly = true)
	public ResourcePersistentData findByDalverixUri(final String dalverixUri) {
		return findResource(dalverixUri);
	}

	@Override
	@Transactional(readOnly = true)
	public ResourcePersistentData findByRepositoryPath(final RepositoryKey repositoryKey, final String repositoryPath) {
		return findResource(repositoryKey, repositoryPath);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ResourcePersistentData> findAll() {
		// Selects every resource without a filter; Stream.toList returns an unmodifiable list.
		return getDao().search(ResourceDTO.class, (root, cb) -> cb.createQuery(ResourceDTO.class).distinct(true))
				.stream().map(dto -> (ResourcePersistentData) dto).toList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<ResourcePersistentData> findAll(final RepositoryKey repositoryKey) {
		return getDao().search(ResourceDTO.class, (root, cb) -> {
			// The join to the owning repository lets the four key fields be compared; protocol is
			// not part of the match.
			final Join<ResourceDTO, RepositoryDTO> repositoryJoin = root.join("repository");
			final JpaCriteriaQuery<ResourceDTO> query = cb.createQuery(ResourceDTO.class).distinct(true);
			query.where(
					cb.and(cb.equal(repositoryJoin.get("type"), repositoryKey.getType()),
							cb.equal(repositoryJoin.get("host"), repositoryKey.getHost()),
							cb.equal(repositoryJoin.get("path"), repositoryKey.getPath()),
							cb.equal(repositoryJoin.get("branch"), repositoryKey.getBranch())));
			return query;
		}).stream().map(dto -> (ResourcePersistentData) dto).toList();
	}

	@Override
	@Transactional(readOnly = true)
	public int count(final RepositoryKey repositoryKey) {
		// The criteria query produces a Long count of joined resource rows, while the method
		// returns int.
		return getDao().count(ResourceDTO.class, (root, cb) -> {
			final JpaCriteriaQuery<Long> query = cb.createQuery(Long.class);
			final Join<ResourceDTO, RepositoryDTO> repositoryJoin = root.join("repository");
			query.select(cb.count(root));
			query.where(cb.and(
					cb.equal(repositoryJoin.get("type"), repositoryKey.getType()),
					cb.equal(repositoryJoin.get("host"), repositoryKey.getHost()),
					cb.equal(repositoryJoin.get("path"), repositoryKey.getPath()),
					cb.equal(repositoryJoin.get("branch"), repositoryKey.getBranch())));
			return query;
		});
	}

	@Override
	@Transactional(readOnly = false)
	public void remove(final RepositoryKey repositoryKey, final String repositoryPath) {
		final ResourceDTO resource = findResource(repositoryKey, repositoryPath);
		if (null != resource) {
			// The resource's locale rows are deleted one by one through the Dao, ahead of the
			// resource they point to through setResource.
			deleteLocales(resource);
			getDao().delete(resource);
		}
	}

	private void deleteLocales(final ResourceDTO resource) {
		for (final LocaleDTO locale : resource.getLocales()) {
			getDao().delete(locale);
		}
	}

	@Override
	@Transactional
	public void save(final ResourcePersistentData resourceData) {
		// The resource is identified by repository key and path. The Dalverix URI set below is
		// overwritten, not matched.
		ResourceDTO resource = findResource(resourceData.getRepositoryKey(), resourceData.getRepositoryPath());
		// Repository and path are set only on creation; an existing resource keeps them, since
		// they are what it was found by.
		if (null == resource) {
			// projectId takes effect only when the repository row is created here; an existing
			// repository keeps its stored project id.
			final RepositoryDTO repository = findOrCreateRepository(resourceData.getRepositoryKey(), resourceData.getProjectId());
			resource = new ResourceDTO();
			resource.setRepository(repository);
			resource.setRepositoryPath(resourceData.getRepositoryPath());
		}
		resource.setDalverixUri(resourceData.getDalverixUri());
		resource.setPathRegex(resourceData.getPathRegex());
		resource.setPathExpression(resourceData.getPathExpression());
		resource.setCommitMessage(resourceData.getCommitMessage());
		resource.setLastModified(resourceData.getLastModified());
		// Runs before the save, so the locales added to or removed from the resource's collection
		// are in place when the resource is saved.
		updateLocales(resource, resourceData.getLocalesMapping());
		getDao().save(resource);
	}

	@Override
	@Transactional
	public void updateLastModified(final String dalverixUri, final Date lastModified) {
		// Nothing here calls the Dao save; the date is only set on the object returned by the
		// lookup in this transaction, and an unknown URI is ignored.
		final ResourceDTO resource = findResource(dalverixUri);
		if (null != resource) {
			resource.setLastModified(lastModified);
		}
	}

	private ResourceDTO findResource(final String dalverixUri) {
		// Matches on the Dalverix URI alone, with no repository join.
		return getDao().searchSingle(ResourceDTO.class, (root, cb) -> cb.createQuery(ResourceDTO.class)
				.where(cb.equal(root.get("dalverixUri"), dalverixUri)));
	}

	private ResourceDTO findResource(final RepositoryKey repositoryKey, final String repositoryPath) {
		// Matches on path plus the four repository key fields; this is the identity that save and
		// remove use.
		return getDao().searchSingle(ResourceDTO.class, (root, cb) -> {
			final Join<ResourceDTO, RepositoryDTO> repositoryJoin = root.join("repository");
			final JpaCriteriaQuery<ResourceDTO> query = cb.createQuery(ResourceDTO.class);
			query.where(
					cb.and(cb.equal(root.get("repositoryPath"), repositoryPath),
							cb.equal(repositoryJoin.get("type"), repositoryKey.getType()),
							cb.equal(repositoryJoin.get("host"), repositoryKey.getHost()),
							cb.equal(repositoryJoin.get("path"), repositoryKey.getPath()),
							cb.equal(repositoryJoin.get("branch"), repositoryKey.getBranch())));
			return query;
		});
	}

	/**
	 * Syncs the locales with localesMapping, which maps Dalverix id to custom id. Example:
	 * existing de and fr with mapping {de=de-DE, es=es-ES} drops fr, sets de to de-DE and adds es.
	 * The mapping must not be null.
	 */
	private void updateLocales(final ResourceDTO resource, final Map<String, String> localesMapping) {
		// Holds the Dalverix ids of locales that are kept, so the second loop adds only ids the
		// resource does not have yet.
		Set<String> processed = new HashSet<>();
		// Locales to drop are collected first, because removing them from the collection inside
		// the for-each loop would break the iteration.
		Set<LocaleDTO> toDelete = new HashSet<>();
		for (LocaleDTO dto : resource.getLocales()) {
			String customId = localesMapping.get(dto.getDalverixId());
			if (null == customId) {
				toDelete.add(dto);
			} else {
				dto.setCustomId(customId);
				processed.add(dto.getDalverixId());
			}
		}
		// Drops the unmapped locales from the resource's collection after the loop over it ends.
		resource.getLocales().removeAll(toDelete);
		for (Map.Entry<String, String> entry : localesMapping.entrySet()) {
			if (!processed.contains(entry.getKey())) {
				// A new locale is linked back to the resource with setResource, and its ids are
				// taken from the mapping entry.
				LocaleDTO locale = new LocaleDTO();
				locale.setDalverixId(entry.getKey());
				locale.setCustomId(entry.getValue());
				locale.setResource(resource);
				resource.getLocales().add(locale);
			}
		}
	}
}
