-- The tables that JDBCServiceRealm reads (its userTable is krf_user)
CREATE TABLE IF NOT EXISTS krf_user (
    usr_id INT PRIMARY KEY,
    usr_username VARCHAR(255) NOT NULL UNIQUE,
    usr_password VARCHAR(255) NOT NULL,
    usr_is_active BOOLEAN DEFAULT TRUE NOT NULL,
    is_deleted BOOLEAN DEFAULT FALSE NOT NULL
);
CREATE TABLE IF NOT EXISTS krf_role (
    role_id INT PRIMARY KEY,
    role_name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS krf_user_role (
    usr_id INT NOT NULL,
    role_id INT NOT NULL,
    PRIMARY KEY (usr_id, role_id)
);
CREATE TABLE IF NOT EXISTS krf_application_role (
    app_role_id INT PRIMARY KEY,
    app_role_name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS krf_user_application (
    usr_id INT NOT NULL,
    app_role_id INT NOT NULL,
    PRIMARY KEY (usr_id, app_role_id)
);
