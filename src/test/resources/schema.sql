CREATE TABLE IF NOT EXISTS note (
    id VARCHAR(32) PRIMARY KEY,
    content VARCHAR(255),
    create_time TIMESTAMP,
    update_time TIMESTAMP,
    create_by VARCHAR(64),
    update_by VARCHAR(64),
    is_deleted INT
);
