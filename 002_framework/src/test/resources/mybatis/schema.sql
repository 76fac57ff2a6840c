create table item (id int primary key, name varchar(20));
create table progress (task varchar(20), ts varchar(17));
