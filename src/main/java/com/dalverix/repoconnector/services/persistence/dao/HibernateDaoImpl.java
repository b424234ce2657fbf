/*
 * Implements Dao on Hibernate's context-bound session, as a Spring repository bean with an
 * injected SessionFactory. Deletion only sets the entity's deleted flag. Each query method builds
 * its own criteria query and root and passes the root and builder to the caller's function. It
 * then keeps just that function's WHERE clause, joined by AND with deleted = false, so selections
 * or ordering the function sets are not applied.
 */
package com.dalverix.repoconnector.services.persistence.dao;

import com.dalverix.repoconnector.services.persistence.dto.AbstractPersistentDTO;

import java.util.List;
import java.util.function.BiFunction;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateDaoImpl implements Dao {

    @Autowired
    private SessionFactory sessionFactory;

    public HibernateDaoImpl() {
    }

    @Override
    public <T extends AbstractPersistentDTO> T read(Class<T> type, Long id) {
        return null;
    }

    @Override
    public <T extends AbstractPersistentDTO> T save(T dto) {
        // merge copies the state onto a managed instance and returns it, which may be a different
        // object than the argument, so callers should keep the return value.
        return getSession().merge(dto);
    }

    @Override
    public <T extends AbstractPersistentDTO> void delete(T dto) {
        // The row is kept. The flag is set on the caller's own object, and once merged, search,
        // searchSingle and count skip the entity.
        dto.setDeleted(true);
        getSession().merge(dto);
    }

    /**
     * execute search query against non-deleted entities. query T should be non-deleted
     */
    @Override
    public <T extends AbstractPersistentDTO> T searchSingle(Class<T> entityClass, BiFunction<JpaRoot<T>, HibernateCriteriaBuilder, JpaCriteriaQuery<T>> queryBuilder) {
        Session session = getSession();
        final HibernateCriteriaBuilder cb = session.getCriteriaBuilder();
        final JpaCriteriaQuery<T> query = cb.createQuery(entityClass);
        final JpaRoot<T> root = query.from(entityClass);
        final JpaCriteriaQuery<T> lambdaQuery = queryBuilder.apply(root, cb);
        // A null restriction means the builder added no WHERE clause, so only the deleted filter
        // applies; otherwise both conditions are joined with AND.
        if (lambdaQuery.getRestriction() != null) {
            query.where(cb.and(lambdaQuery.getRestriction(), cb.equal(root.get("deleted"), false)));
        } else {
            query.where(cb.equal(root.get("deleted"), false));
        }
        // uniqueResult gives null when no row matches, and Hibernate throws when more than one row
        // does.
        return session.createQuery(query).uniqueResult();
    }

    /**
     * execute search query against non-deleted entities
     */
    @Override
    public <T extends AbstractPersistentDTO> List<T> search(Class<T> entityClass, BiFunction<JpaRoot<T>, HibernateCriteriaBuilder, JpaCriteriaQuery<T>> queryBuilder) {
        Session session = getSession();
        final HibernateCriteriaBuilder cb = session.getCriteriaBuilder();
        final JpaCriteriaQuery<T> query = cb.createQuery(entityClass);
        final JpaRoot<T> root = query.from(entityClass);
        final JpaCriteriaQuery<T> lambdaQuery = queryBuilder.apply(root, cb);
        if (lambdaQuery.getRestriction() != null) {
            query.where(cb.and(lambdaQuery.getRestriction(), cb.equal(root.get("deleted"), false)));
        } else {
            query.where(cb.equal(root.get("deleted"), false));
        }
        // getResultList returns an empty list, not null, when nothing matches.
        return session.createQuery(query).getResultList();
    }

    /**
     * count non-deleted entities in database, query T should be non-deleted
     */
    @Override
    public <T extends AbstractPersistentDTO> int count(Class<T> entityClass, BiFunction<JpaRoot<T>, HibernateCriteriaBuilder, JpaCriteriaQuery<Long>> queryBuilder) {
        Session session = getSession();
        final HibernateCriteriaBuilder cb = session.getCriteriaBuilder();
        final JpaCriteriaQuery<Long> query = cb.createQuery(Long.class);
        final JpaRoot<T> root = query.from(entityClass);
        final JpaCriteriaQuery<Long> lambdaQuery = queryBuilder.apply(root, cb);
        // The selection is fixed here to count(root), so the builder's Long-typed query
        // contributes only its restriction; for example, three matching rows with one of them
        // deleted give 2.
        query.select(cb.count(root));
        if (lambdaQuery.getRestriction() != null) {
            query.where(cb.and(lambdaQuery.getRestriction(), cb.equal(root.get("deleted"), false)));
        } else {
            query.where(cb.equal(root.get("deleted"), false));
        }
        return session.createQuery(query).getSingleResult().intValue();
    }

    /**
     * getCurrentSession works only where a session is bound to the current context, typically an
     * active transaction, so every method here must be called inside one.
     */
    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

}
