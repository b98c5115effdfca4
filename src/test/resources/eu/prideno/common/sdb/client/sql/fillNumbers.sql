create table Numbers (NumbersId bigserial primary key, N integer);

create or replace function numbers_double() returns trigger as $$
begin
    new.N := new.N * 2;
    return new;
end;
$$ language plpgsql;

create trigger numbers_double before insert on Numbers for each row execute function numbers_double();

insert into Numbers (N) values (1), (2), (3);
